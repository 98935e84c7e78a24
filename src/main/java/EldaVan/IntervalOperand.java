/*
 * Abstract base for interval operands that hold a Settings source and a settable position;
 * subclasses supply the label, literal and constant.
 */
package EldaVan;

abstract class IntervalOperand {
    protected Settings source;
    protected int position;

    protected IntervalOperand(Settings source) {
        this.source = source;
    }

    protected void setPosition(int position) {
        this.position = position;
    }

    public abstract String getLabel();

    public abstract LiteralExpr getLiteral();

    public abstract LiteralExpr getConstant();
}
