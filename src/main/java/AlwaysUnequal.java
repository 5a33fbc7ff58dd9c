/**
 * Reports every object, itself included, as unequal: equals always returns false.
 */
public final class AlwaysUnequal {
    public final boolean equals(Object obj) {
        return false;
    }
}
