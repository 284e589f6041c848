-- Seed data, safe to run again: the admin user (default password "admin"), the default role with every
-- supported permission, the default digest realm and the device's web proxy row.

insert into sec_roles (name, isdefault, web) values ('admin', true, true) on conflict (name) do nothing;

insert into sec_role_permissions (roleid, type, name)
select r.id, p.type, p.name from sec_roles r,
    (values (1, 'CERTIFICATES'), (2, 'USERS'), (3, 'ROLES')) as p (type, name)
where r.name = 'admin'
on conflict (roleid, type) do nothing;

insert into sec_users (name, owner_type, owner_id, login, verified, bcrypthash, initialized)
values ('Administrator', 0, 0, 'admin', true, '$2a$10$jFQMedKWVXAnLQW3bgV6XOgsTTyHc62Ik4qHJoDxD53MiT5naXXby', false)
on conflict (login) do nothing;

insert into sec_role_maps (srcid, srctype, roleid)
select u.id, 1, r.id from sec_users u, sec_roles r
where u.login = 'admin' and r.name = 'admin'
    and not exists (select 1 from sec_role_maps m where m.srcid = u.id and m.roleid = r.id);

insert into sec_digest_realms (realm, owner_type, owner_id) values ('NnLibRealm', 0, 0) on conflict (realm) do nothing;

insert into net_web_proxy (id) values (1) on conflict (id) do nothing;
