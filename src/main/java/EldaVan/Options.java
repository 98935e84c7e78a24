/*
 * Holds an immutable pair of left and right alignments, built through a Builder that starts both
 * sides at Alignment.DEFAULT.
 */
package EldaVan;

public class Options {

    public static final Options DEFAULT =  builder()
            .setLeft(Alignment.DEFAULT)
            .setRight(Alignment.DEFAULT)
            .build();

    private final Alignment left;
    private final Alignment right;

    private Options(final Alignment left, final Alignment right) {
        this.left = left;
        this.right = right;
    }

    public Alignment getLeft() {
        return left;
    }

    public Alignment getRight() {
        return right;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Alignment left = Alignment.DEFAULT;
        private Alignment right = Alignment.DEFAULT;

        public Builder setLeft(final Alignment value) {
            // A null argument falls back to Alignment.DEFAULT, so a built Options never holds a
            // null side.
            this.left = value != null ? value : Alignment.DEFAULT;
            return this;
        }

        public Builder setRight(final Alignment value) {
            this.right = value != null ? value : Alignment.DEFAULT;
            return this;
        }

        /**
         * Each call creates a new Options from the builder's current values, so one builder can
         * produce several instances.
         */
        public Options build() {
            return new Options(left, right);
        }
    }
}
