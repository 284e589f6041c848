/*
 * Checks that EnumAdapter finds an enum from its class name given as a string, converts between
 * item names and numeric codes in both directions, and lists the items in declaration order. It
 * also checks that an unknown enum or an unknown item fails with IllegalStateException.
 */
package cz.nn.common.basic.enums;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatCode;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.List;

import org.assertj.core.api.ThrowableAssert.ThrowingCallable;
import org.junit.jupiter.api.Test;

class EnumAdapterTest {

    /**
     * The simple class name that every lookup passes in; the assertions expect its items to be
     * USER with code 0 and GROUP with code 1, in that order.
     */
    private static final String TYPE = "CcEDestType";

    @Test
    void readsGeneratedEnumByClassName() {
        assertThat(EnumAdapter.code(TYPE, "GROUP")).isEqualTo(1);
        assertThat(EnumAdapter.name(TYPE, 1)).isEqualTo("GROUP");
        assertThat(EnumAdapter.listNames(TYPE)).containsExactly("USER", "GROUP");
        // Each entry is joined as name followed by code, so "USER0" means the item USER with code
        // 0.
        assertThat(EnumAdapter.listNamesCodes(TYPE)).extracting(n -> n.name + n.code).containsExactly("USER0", "GROUP1");
        assertThatCode(() -> EnumAdapter.main(new String[0])).doesNotThrowAnyException();
    }

    @Test
    void unknownEnumOrItemFails() {
        List<ThrowingCallable> unknownEnum = List.of(() -> EnumAdapter.code("Nope", "USER"), () -> EnumAdapter.name("Nope", 0),
                () -> EnumAdapter.listNames("Nope"), () -> EnumAdapter.listNamesCodes("Nope"));
        // All four entry points must fail the same way when the enum class cannot be found.
        for (ThrowingCallable call : unknownEnum) {
            assertThatThrownBy(call).isInstanceOf(IllegalStateException.class).hasMessageStartingWith("Unable to find enum Nope");
        }
        // A known enum with an unknown item also fails, and the message names the missing item.
        assertThatThrownBy(() -> EnumAdapter.code(TYPE, "ADMIN")).isInstanceOf(IllegalStateException.class).hasMessageContaining("ADMIN");
    }
}
