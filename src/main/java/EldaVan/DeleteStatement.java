/*
 * Parses and rebuilds SQL DELETE statements. The parsing constructor consumes DELETE, an optional
 * FROM, the table name and an optional LIMIT through parseFrom. It then reads either a WHERE
 * EXISTS subquery into target or a regular WHERE condition. writeTo emits text from
 * qualifiedTableName, limit, condition and target. clone builds an empty instance and deep-copies
 * these parts through copyFrom.
 */
package EldaVan;

public class DeleteStatement extends SqlVisitor
{
    private RowSource target;
    private Expression condition;
    private LimitClause limit;
    
    @Override
    public void writeTo(SqlWriter sb) throws Exception
    {
        // DELETE FROM table [LIMIT n [OFFSET m]], then WHERE condition or WHERE EXISTS (target)
        // when present, in the order they are parsed.
        sb.append("DELETE FROM ");
        sb.append(qualifiedTableName);
        if (limit != null)
        {
            sb.append(" LIMIT ");
            sb.appendExpression(limit.getLimit());
            if (limit.getOffset() != null)
            {
                sb.append(" OFFSET ");
                sb.appendExpression(limit.getOffset());
            }
        }
        if (condition != null)
        {
            sb.append(" WHERE ");
            sb.appendExpression(condition);
        }
        if (target != null)
        {
            sb.append(" WHERE EXISTS (");
            target.writeTo(sb);
            sb.append(")");
        }
    }
    
    public LimitClause getLimit()
    {
        return limit;
    }
    
    
    @Override
    public Expression getCondition()
    {
        return condition;
    }
    
    @Override
    public void setCondition(Expression cond)
    {
        condition = cond;
    }
    
    
    /**
     * Conditions accumulate with AND. The first call just stores the expression. Adding b=2 to an
     * existing a=1 yields BinaryExpr(a=1, And, b=2), and a third call wraps that whole tree again.
     */
    @Override
    public void addCondition(Expression cond)
    {
        if (condition == null)
        {
            condition = cond;
        }
        else
        {
            condition = new BinaryExpr(condition, LogicalOperator.And, cond);
        }
    }
    
    public DeleteStatement(SqlDialect dialect)
    {
        super(dialect);
    }
    
    public DeleteStatement(SqlTokenizer  sctx, SqlDialect dialect) throws Exception
    {
        super(dialect);
        
        int m;
        sctx.expect("DELETE");
        parseFrom(sctx);
        
        // parse the original query... if it is WHERE.... we have regular non EXISTS
        // delete or no WHERE clause is specified
        m = sctx.mark();
        // next() consumes tokens, so the position is marked first. The && short-circuits: when the
        // first token is not WHERE, the second is never read. Only the EXISTS branch keeps the
        // consumed tokens, and it does not call finishStatement.
        if (sctx.next().is("WHERE") && sctx.next().is("EXISTS"))
        {
            // parse WHERE EXISTS 
            target = ClauseParser.parseExistsQuery(sctx, dialect);
        }
        else
        {
            // rewind, parse regular DELETE
            sctx.reset(m);
            
            // After the reset, parseWhere sees the WHERE keyword itself. finishStatement then
            // checks the rest of the statement against this instance.
            condition = ClauseParser.parseWhere(sctx, this);
            ClauseParser.finishStatement(this, sctx);
        }
    }
    
    public RowSource getTarget()
    {
        return target;
    }
    
    public void setTarget(RowSource rs )
    {
        target = rs;
    }
    
    
    @Override
    public Object clone()
    {
        // The instance starts with a null dialect, and every field is then taken from this one by
        // copyFrom.
        DeleteStatement t = new DeleteStatement(null);
        t.copyFrom(this);
        return t;
    }
    
    
    @Override
    protected void copyFrom(SqlVisitor vtr)
    {
        super.copyFrom(vtr);
        
        DeleteStatement t = (DeleteStatement)vtr;
        // target, condition and limit are each cloned rather than shared, so changing the copy's
        // expression trees leaves the source statement alone.
        target = t.target==null ? null: (RowSource)t.target.clone();
        condition = t.condition==null ? null : (Expression)t.condition.clone();
        limit = t.limit == null? null : (LimitClause)t.limit.clone();
    }
    
    
    private void parseFrom(SqlTokenizer sctx) throws Exception
    {
        // parse the table name
        if (sctx.peek().is("FROM"))
        {
            // FROM is optional, so both "DELETE t" and "DELETE FROM t" reach the name parser at
            // the same point.
            sctx.expect("FROM");
        }

        ColumnRef t = NameParser.parseName(sctx, dialect);
        if (StringUtils.isNullOrEmpty(t.getName()))
        {
            throw sctx.error(ErrorFactory.localize("Expected table name but statement ended prematurely."));
        }

        // update parser state.... fix names
        tableName = t.getName();
        // tableName keeps only the last name part. qualifiedTableName rebuilds catalog, schema and
        // name into the form writeTo prints.
        qualifiedTableName = ColumnRef.of(t.getCatalog(), t.getSchema(), tableName).build().getQualifiedName();
        
        // we should be at the limit
        limit = ClauseParser.parseLimit(sctx, this);
        
    }
    
    
}
