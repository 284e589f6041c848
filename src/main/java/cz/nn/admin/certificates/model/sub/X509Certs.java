/*
 * Concrete entity type for certificate rows; all of its columns come from X509CertsBase.
 */
package cz.nn.admin.certificates.model.sub;

import cz.nn.admin.certificates.model.base.X509CertsBase;

public class X509Certs extends X509CertsBase {
}
