/*
 * Checks how RemapUtil copies a source list onto a destination list through a mapper. In the
 * not-strict mode, matched destinations are updated in place, unmatched ones are removed and the
 * remaining sources are appended as new instances. In the to-existing mode, each non-null source
 * id must already have a destination. The to-new variants build one new element per source.
 */
package cz.nn.common.persistence.remap;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;

import javax.persistence.EntityNotFoundException;

import org.junit.jupiter.api.Test;

class RemapUtilTest {

    /**
     * Both the record and the mutable class print as "id:v", so the whole list can be compared
     * through hasToString.
     */
    record Src(Integer id, String v) {
    }

    static class Dst {
        Integer id;
        String v;

        @Override
        public String toString() {
            return id + ":" + v;
        }
    }

    /**
     * The mapper passed to every remap call; it overwrites both fields of the destination with the
     * source values.
     */
    private static final BiConsumer<Src, Dst> COPY = (s, d) -> {
        d.id = s.id();
        d.v = s.v();
    };

    /**
     * Builds destinations that hold only an id, so v stays null and prints as, for example,
     * "7:null".
     */
    private static List<Dst> dest(int... ids) {
        List<Dst> list = new ArrayList<>();
        for (int id : ids) {
            list.add(new Dst());
            list.get(list.size() - 1).id = id;
        }
        return list;
    }

    @Test
    void notStrictRemapsMatchesInPlaceDropsUnmatchedAndAddsNew() {
        // The source with a null id never matches a destination, so it is always created as a new
        // element.
        List<Src> from = List.of(new Src(1, "a"), new Src(3, "b"), new Src(null, "c"));
        List<Dst> byId = dest(1, 2);
        List<Dst> byEquator = dest(1, 2);
        Dst kept = byId.get(0);
        Dst keptToo = byEquator.get(0);

        // The first call matches on extracted keys and the second on a two-argument equator; the
        // test expects the same outcome from both.
        RemapUtil.remapCollectionNotStrict(from, byId, Src::id, d -> d.id, Dst::new, COPY);
        RemapUtil.remapCollectionNotStrict(from, byEquator, (s, d) -> Objects.equals(s.id(), d.id), Dst::new, COPY);

        // Traced result: destination 1 matches Src(1) and is updated in place (same instance),
        // destination 2 has no source and is removed, and Src(3) and Src(null) are appended as new
        // elements.
        assertThat(byId).hasToString("[1:a, 3:b, null:c]").first().isSameAs(kept);
        assertThat(byEquator).hasToString("[1:a, 3:b, null:c]").first().isSameAs(keptToo);
    }

    @Test
    void toExistingRequiresDestinationForEverySourceId() {
        List<Dst> to = dest(1, 2);
        Dst kept = to.get(0);

        // Src(1) reuses the existing destination 1, destination 2 is removed, and the null-id
        // source is created instead of being looked up.
        RemapUtil.remapCollectionToExisting(List.of(new Src(1, "a"), new Src(null, "c")), to, Src::id, d -> d.id, Dst::new, COPY);

        assertThat(to).hasToString("[1:a, null:c]").first().isSameAs(kept);
        // Id 9 has no destination, so the call throws EntityNotFoundException with the id in its
        // message.
        assertThatThrownBy(() -> RemapUtil.remapCollectionToExisting(List.of(new Src(9, "x")), dest(1), Src::id, d -> d.id, Dst::new, COPY))
                .isInstanceOf(EntityNotFoundException.class).hasMessageContaining("id 9");
    }

    @Test
    void toNewCreatesAnInstancePerSource() {
        List<Src> from = List.of(new Src(1, "a"), new Src(2, "b"));
        List<Dst> appended = dest(7);

        // This overload appends to the given list and keeps the existing element 7 in front.
        RemapUtil.remapCollectionToNew(from, appended, Dst::new, COPY);

        assertThat(RemapUtil.remapCollectionToNew(from, Dst::new, COPY)).hasToString("[1:a, 2:b]");
        assertThat(appended).hasToString("[7:null, 1:a, 2:b]");
        // With a single function and no destination factory, each source is mapped to a plain
        // value.
        assertThat(RemapUtil.remapCollectionToNew(from, Src::v)).containsExactly("a", "b");
    }
}
