package EldaVan;

/**
 * A node that passes its parent's result through unchanged.
 */
public class ConstantResultNode extends QueryNode {
    
    public ConstantResultNode(Node node, ColumnMeta column, ExecutionContext eContext){
        super(node, column, eContext);
    }

    /**
     * Returns the same parentResult object; offContext is not used.
     */
    protected EvaluationState resolve(EvaluationState parentResult, EvaluationState offContext) throws Exception{
        return parentResult;
    }
    
}
