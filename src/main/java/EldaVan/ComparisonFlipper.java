package EldaVan;

/**
 * Rewrites comparisons between a column and a value with the comparison
 * operator reversed, recursing into combined conditions.
 */
public class ComparisonFlipper extends BaseTransformer {
    
    protected Condition transformCondition(Condition ast) throws Exception {
        return flipComparisons(ast);
    }
    
    /**
     * AND/OR trees are rebuilt with their children processed. Only "value op column" comparisons
     * are rewritten, into "column op value"; other nodes are returned unchanged.
     */
    private static Condition flipComparisons(Condition node) throws Exception {
        Condition retval = node;
        if(node instanceof BinaryExpr){
            BinaryExpr expr = (BinaryExpr) node;
            Expression c = expr.getLeft();
            Expression d = expr.getRight();
            
            if(c instanceof Condition) c = flipComparisons((Condition) c);
            if(d instanceof Condition) d = flipComparisons((Condition) d);
            
            // A new node is built even when the children are unchanged, so the input tree is not
            // modified.
            retval = new BinaryExpr(c, expr.getOperator(), d);
        }
        else if(node instanceof BinaryCondition){
            BinaryCondition b = ((BinaryCondition)node); 
            if(b.getLeft() instanceof LiteralExpr && 
                    b.getRight() instanceof ColumnExpr){
                b = new BinaryCondition(b.getRight(), b.getOperator(), b.getLeft());
                Operator inv;
                // Example: 5 >= col becomes col <= 5. EQUAL and NOT_EQUAL keep their operator.
                // Unlisted operators leave the node as it is.
                switch(b.getOperator()){
                case EQUAL: inv = Operator.EQUAL; 
                    retval = new BinaryCondition(b.getLeft(), inv, b.getRight());
                    break;
                case BIGGER_EQUAL: inv = Operator.SMALLER_EQUAL;
                    retval = new BinaryCondition(b.getLeft(), inv, b.getRight());
                    break;
                case BIGGER: inv = Operator.SMALLER;
                    retval = new BinaryCondition(b.getLeft(), inv, b.getRight());
                    break;
                case SMALLER_EQUAL: inv = Operator.BIGGER_EQUAL;    
                    retval = new BinaryCondition(b.getLeft(), inv, b.getRight());
                    break;
                case SMALLER: inv = Operator.BIGGER;
                    retval = new BinaryCondition(b.getLeft(), inv, b.getRight());
                    break;
                case NOT_EQUAL: inv = Operator.NOT_EQUAL;
                    retval = new BinaryCondition(b.getLeft(), inv, b.getRight());
                    break;
                }
            }
            
        }
        return retval;
    }
}
