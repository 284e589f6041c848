/*
 * Carries a role between the web layer and its JSON clients, with Swagger schema annotations
 * describing each property. Jackson leaves id and isDefault out of the output when they are null,
 * while name has no such rule.
 */
package cz.nn.common.spring.web.security.json;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.v3.oas.annotations.media.Schema;

public class RoleJson {

    @Schema(description = "Unique role id")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer id;

    @Schema(description = "The role name", accessMode = Schema.AccessMode.READ_ONLY)
    private String name;

    @Schema(description = "True when it's a predefined role which can't be deleted. Custom roles have the false", accessMode = Schema.AccessMode.READ_ONLY)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Boolean isDefault;

    /**
     * Builds a reference to a role by id alone, leaving name and isDefault null so that isDefault
     * is omitted from JSON.
     */
    public RoleJson(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The getter name gives the JSON property the name isDefault.
     */
    public Boolean getIsDefault() {
        return isDefault;
    }

    public void setId(final Integer id) {
        this.id = id;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setIsDefault(final Boolean isDefault) {
        this.isDefault = isDefault;
    }

    /**
     * Lets Jackson create an empty instance before filling it through the setters.
     */
    public RoleJson() {
    }

    public RoleJson(final Integer id, final String name, final Boolean isDefault) {
        this.id = id;
        this.name = name;
        this.isDefault = isDefault;
    }
}
