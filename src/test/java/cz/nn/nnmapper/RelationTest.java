/*
 * Integration tests that check the mapper's Relation against the database through the autowired
 * DSConf. The tests cover saving a root together with its ToMany children, folding rows from
 * joined SQL into one object graph, paging by root entity rather than by row, enum columns,
 * missing-row exceptions and two paging helpers. roles() and role() set up the
 * role-with-permissions case that most tests share. The SimpleQuery texts begin with joins or a
 * where clause rather than a select, so the Relation supplies the select itself. The texts must
 * use the same aliases that the Relation declares with withAlias.
 */
package cz.nn.nnmapper;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cz.nn.common.spring.web.security.dao.RSPageUtil;
import cz.nn.common.spring.web.security.model.sub.SecRoleMaps;
import cz.nn.common.spring.web.security.model.sub.SecRolePermissions;
import cz.nn.common.spring.web.security.model.sub.SecRoles;
import cz.nn.common.spring.web.security.model.sub.SecUsers;
import cz.nn.netspeaker.common.gen.enums.CcEDestType;
import cz.nn.nnmapper.dbprofile.PostgresPagingAndSorting;
import cz.nn.nnmapper.exception.NoRecordException;
import cz.nn.nnmapper.pagingsorting.PostgresPageUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.transaction.annotation.Transactional;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@Transactional
class RelationTest {

    /**
     * Join text for the role queries. Its aliases sr and srp must match the withAlias calls in
     * roles(). A left join keeps a role that has no permissions, giving one row with null
     * permission columns.
     */
    private static final String JOINS = "left join sec_role_permissions srp on srp.roleid = sr.id ";

    @Autowired
    private DSConf dsConf;

    /**
     * Builds a new Relation on every call. withDeleteOrphan on the permissions join is what the
     * orphan test depends on: a permission removed from the list before save must be gone after a
     * reload.
     */
    private Relation<SecRoles> roles() {
        return new Relation<>(SecRoles.class).withAlias("sr").withNonInsertableNulls()
                .withJoins(new ToMany(SecRolePermissions.class).withAlias("srp").withDeleteOrphan());
    }

    /**
     * Saves a role with one permission per given type, for example role("orphans", 1, 2) creates
     * P1 and P2. Later code reads role.getId(), so the save is expected to fill in the generated
     * id and give each permission its roleid.
     */
    private SecRoles role(String name, int... types) {
        SecRoles role = new SecRoles();
        role.setName(name);
        role.setSecRolePermissions(new ArrayList<>());
        for (int type : types) {
            role.getSecRolePermissions().add(permission(type));
        }
        roles().save(dsConf, role);
        return role;
    }

    private static SecRolePermissions permission(int type) {
        SecRolePermissions permission = new SecRolePermissions();
        permission.setType(type);
        permission.setName("P" + type);
        return permission;
    }

    /**
     * Two roles are mapped to one user: "fold-full" has permissions 1 and 2, and "fold-empty" has
     * none. The query returns three rows for the user, (full,1), (full,2) and (empty,null). All
     * three must fold into one SecUsers object.
     */
    @Test
    void foldsJoinedRowsIntoOneRootWithItsLists() {
        SecRoles full = role("fold-full", 1, 2);
        SecRoles empty = role("fold-empty");
        SecUsers user = new SecUsers();
        user.setLogin("fold-user");
        user.setSecRoleMaps(new ArrayList<>());
        for (SecRoles r : List.of(full, empty)) {
            SecRoleMaps map = new SecRoleMaps();
            // map.getSecRole() is read back after the select, so the ToOnePrim join must fill
            // secRole from the row joined on srm.roleid.
            map.setSrctype(1);
            map.setRoleid(r.getId());
            user.getSecRoleMaps().add(map);
        }
        // The select joins srm.srcid = su.id, so this save must give each SecRoleMaps its srcid
        // from the saved user.
        new Relation<>(SecUsers.class).withNonInsertableNulls().withJoins(new ToMany(SecRoleMaps.class)).save(dsConf, user);

        List<SecUsers> users = new Relation<>(SecUsers.class).withAlias("su")
                .withJoins(new ToMany(SecRoleMaps.class).withAlias("srm")
                        .withJoins(new ToOnePrim(SecRoles.class).withAlias("sr")
                                .withJoins(new ToMany(SecRolePermissions.class).withAlias("srp"))))
                .selectMany(dsConf, new SimpleQuery("left join sec_role_maps srm on srm.srcid = su.id left join sec_roles sr on sr.id = srm.roleid "
                        + JOINS + "where su.login = :login order by sr.name", Map.of("login", "fold-user")));

        assertThat(users).hasSize(1);
        List<SecRoleMaps> maps = users.get(0).getSecRoleMaps();
        // The order comes from "order by sr.name", so fold-empty precedes fold-full.
        assertThat(maps).extracting(m -> m.getSecRole().getName()).containsExactly("fold-empty", "fold-full");
        // The left-joined row with null permission columns must give an empty list, not a list
        // holding a null element.
        assertThat(maps.get(0).getSecRole().getSecRolePermissions()).isEmpty();
        assertThat(maps.get(1).getSecRole().getSecRolePermissions()).extracting(SecRolePermissions::getType).containsExactlyInAnyOrder(1, 2);
    }

    @Test
    void savesChildrenWithTheirKeyAndDeletesOrphans() {
        SecRoles role = role("orphans", 1, 2);
        assertThat(role.getSecRolePermissions()).allSatisfy(p -> assertThat(p.getRoleid()).isEqualTo(role.getId()));

        SecRoles loaded = roles().selectOne(dsConf, JOINS + "where sr.id = :id", Map.of("id", role.getId()));
        // Three changes go into one save: permission 1 is removed (orphan), permission 3 is added
        // (new, no id yet) and the role is renamed. After a reload, only types 2 and 3 may remain.
        loaded.getSecRolePermissions().removeIf(p -> p.getType() == 1);
        loaded.getSecRolePermissions().add(permission(3));
        loaded.setName("orphans-renamed");
        roles().save(dsConf, loaded);

        SecRoles reloaded = roles().selectOne(dsConf, JOINS + "where sr.id = :id", Map.of("id", role.getId()));
        assertThat(reloaded.getName()).isEqualTo("orphans-renamed");
        assertThat(reloaded.getSecRolePermissions()).extracting(SecRolePermissions::getType).containsExactlyInAnyOrder(2, 3);
    }

    @Test
    void pageCountsRootEntitiesNotJoinedRows() {
        // Three roles with two permissions each give six joined rows but three roots.
        role("page-a", 1, 2);
        role("page-b", 1, 2);
        role("page-c", 1, 2);
        SimpleQuery query = new SimpleQuery(JOINS + "where sr.name like :prefix", Map.of("prefix", "page-%"));

        // The sort is "sr.name desc", with page size 2 and page indexes 0 and 1. If the limit
        // counted joined rows, page 0 would hold only page-c with its two permissions. The
        // assertions instead expect page-c and page-b, each complete, then page-a alone.
        List<SecRoles> first = roles().selectMany(dsConf, new PostgresPagingAndSorting("sr.name desc", 2, 0, query));
        List<SecRoles> second = roles().selectMany(dsConf, new PostgresPagingAndSorting("sr.name desc", 2, 1, query));

        assertThat(first).extracting(SecRoles::getName).containsExactly("page-c", "page-b");
        assertThat(first).allSatisfy(r -> assertThat(r.getSecRolePermissions()).hasSize(2));
        assertThat(second).extracting(SecRoles::getName).containsExactly("page-a");
        // The count must also be three roots, not six rows.
        assertThat(roles().selectCount(dsConf, query)).isEqualTo(3);
    }

    /**
     * The id is generated by the database (serial). The enum is stored as text in the varchar
     * column created in the test below.
     */
    public static class CcDest {
        @Id(type = IdType.IDENTITY)
        private Integer id;
        private CcEDestType type;
    }

    @Test
    void savesAndLoadsEnumFields() {
        // The test relies on Relation mapping CcDest to this cc_dest table.
        dsConf.getTemplate().getJdbcTemplate().execute("create table cc_dest (id serial primary key, type varchar(10))");
        CcDest dest = new CcDest();
        dest.type = CcEDestType.GROUP;
        // The save is expected to write the generated id back into dest.id, which the next line
        // uses to load the row.
        new Relation<>(CcDest.class).save(dsConf, dest);

        assertThat(new Relation<>(CcDest.class).loadOneById(dsConf, dest.id).type).isEqualTo(CcEDestType.GROUP);
    }

    @Test
    void missingRowsThrowNoRecordException() {
        // -1 is used as an id that no row has. The selectOne and deleteOneById variants must throw
        // the same NoRecordException. Only loadOneByIdOpt reports the absence as an empty
        // Optional.
        assertThatThrownBy(() -> new Relation<>(SecRoles.class).loadOneById(dsConf, -1)).isInstanceOf(NoRecordException.class);
        assertThatThrownBy(() -> roles().selectOne(dsConf, JOINS + "where sr.id = :id", Map.of("id", -1))).isInstanceOf(NoRecordException.class);
        assertThatThrownBy(() -> roles().deleteOneById(dsConf, -1)).isInstanceOf(NoRecordException.class);
        assertThat(new Relation<>(SecRoles.class).loadOneByIdOpt(dsConf, -1)).isEmpty();
    }

    @Test
    void pageUtilsSortByAllowedNamesAndCountTheTotal() {
        role("util-a");
        role("util-b");
        role("util-c");
        // The Relation has no joins, so each row is one root. Its alias sr matches the "sr" passed
        // to both helpers.
        Relation<SecRoles> plain = new Relation<>(SecRoles.class).withAlias("sr");
        Map<String, Object> params = Map.of("prefix", "util-%");

        // The sort property "title" is allowed through the map and translated to the column name.
        // Sorting a, b, c descending gives pages (c, b) and (a), so page index 1 holds only
        // util-a. The total still counts all three matches.
        Page<SecRoles> page = PostgresPageUtil.selectPagedResult(dsConf, plain, PageRequest.of(1, 2, Sort.by(Sort.Direction.DESC, "title")),
                Map.of("title", "name"), "sr", "where sr.name like :prefix", params);
        assertThat(page.getContent()).extracting(SecRoles::getName).containsExactly("util-a");
        assertThat(page.getTotalElements()).isEqualTo(3);
        assertThat(PostgresPageUtil.selectPagedResult(dsConf, plain, Pageable.unpaged(), Map.of(), "sr", "where sr.name like :prefix", params))
                .extracting(SecRoles::getName).containsExactly("util-a", "util-b", "util-c");
        // With an empty map of allowed names and a null where text, sorting by "name" must be
        // rejected with IllegalArgumentException.
        assertThatThrownBy(() -> PostgresPageUtil.createPagingQuery(PageRequest.of(0, 2, Sort.by("name")), Map.of(), "sr", null))
                .isInstanceOf(IllegalArgumentException.class);

        // RSPageUtil takes the sort property as given: "name" ascending, page 0 of size 2 gives
        // util-a and util-b, with a total of 3.
        Page<SecRoles> rsPage = RSPageUtil.selectPagedResult(dsConf, plain, PageRequest.of(0, 2, Sort.by("name")), new SimpleQuery("where sr.name like :prefix", params), "sr");
        assertThat(rsPage.getContent()).extracting(SecRoles::getName).containsExactly("util-a", "util-b");
        assertThat(rsPage.getTotalElements()).isEqualTo(3);
        // A sort property containing ";" must be rejected with IllegalArgumentException before any
        // query runs.
        assertThatThrownBy(() -> RSPageUtil.selectPagedResult(dsConf, plain, PageRequest.of(0, 2, Sort.by("name;drop")), new SimpleQuery("", Map.of()), "sr"))
                .isInstanceOf(IllegalArgumentException.class);
    }
}
