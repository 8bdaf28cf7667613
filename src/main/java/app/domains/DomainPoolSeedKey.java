/*
 * Fieldless marker whose instances are all equal, share one constant hash and print without
 * revealing any value.
 */
package app.domains;

public final class DomainPoolSeedKey {
    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            return obj instanceof DomainPoolSeedKey;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return 1875405115;
    }

    @Override
    public final String toString() {
        return "DomainPoolSeedKey(<redacted>)";
    }
}
