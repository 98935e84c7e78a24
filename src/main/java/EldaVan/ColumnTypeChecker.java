package EldaVan;

import java.util.Hashtable;

/**
 * Checks data types on comparisons. Some comparisons are illegal: For example, date and time
 * columns cannot be compared to numeric or string values.
 */
public class ColumnTypeChecker extends BaseTransformer {

  /** Column types map */
  private final Hashtable<String, TypeMap> columnTypes;

  /**
   * @param columnTypes
   *    The column types of each table, keyed by the normalized table name.
   */
  public ColumnTypeChecker(Hashtable<String, TypeMap> columnTypes) {
    // May be null. Every column type is then unknown and no comparison is rejected.
    this.columnTypes = columnTypes;
  }

  /**
   * Visits all nodes, processing any binary conditions found.
   */
  @Override
  protected Condition transformCondition(Condition node)
    throws Exception
  {
    // Derived conditions are skipped, but their children are still visited through super.
    if (node instanceof BinaryCondition && !(node instanceof DerivedCondition)) {
      checkComparison((BinaryCondition)node);
    }
    return super.transformCondition(node);
  }

  /**
   * Checks whether comparison between left and right expressions is legal.
   */
  private void checkComparison(BinaryCondition comparison) throws Exception {
    Expression expr = null;  // Expression compared to the column
    // -99 marks an unknown type and disables the check.
    int colType = -99;  // Column type

    // Determine which side has a column expression
    if (comparison.getLeft() instanceof ColumnExpr) {
      // Left is column
      colType = resolveColumnType((ColumnExpr)comparison.getLeft());
      expr = comparison.getRight();
    } else if (comparison.getRight() instanceof ColumnExpr) {
      // Right is column
      colType = resolveColumnType((ColumnExpr)comparison.getRight());
      expr = comparison.getLeft();
    }

    if (colType != -99) {
      // There is a column reference, check side
      checkOperand(colType, expr);
    }
  }

  /**
   * Resolves the type of a ColumnExpr and returns it, if found.
   * A type of -99 means unknown.
   */
  private int resolveColumnType(ColumnExpr expr) {
    if (columnTypes == null || this.converter == null) {
      return -99;
    }

    ColumnRef column = expr.getTableRef();
    // An unqualified column is treated as unknown when the resolver reports ambiguity.
    if (column == null && this.converter.isAmbiguous()) {
      return -99;
    }
    String qualifiedName = column == null ? null : column.getQualifiedName();
    ColumnRef node = this.converter.convert(qualifiedName);
    if(node == null || node.isDerived()){
      return -99;
    }else{
      String tabName = node.getName();
      // The table name is normalised to match the keys of columnTypes.
      TypeMap types = StringUtils.isEmpty(tabName) ? null : columnTypes.get(tabName.toLowerCase());
      if (types == null) {
        return -99;
      }

      try {
        if (types.containsKey(expr.getName())) {
          return types.getColumn(expr.getName()).getType();
        }
      } catch (Exception e) {
        return -99;
      }
    }
    return -99;
  }

  /**
   * Checks whether potential interactions between a given column type with an operand are legal.
   */
  private void checkOperand(int colType, Expression expr) throws Exception {
    // A function of a known result type is checked by that type (DATEADD gives a date); the
    // arguments of others are checked recursively against the column type. For example, a date
    // column compared to UPPER('x') is rejected because 'x' is a string.
    if (expr instanceof FunctionItem && !expr.isResolvable()) {
      // Check function arguments
      Expression[] args = ((FunctionItem)expr).getArguments().toArray(new Expression[0]);
      for (Expression element : args) {
        checkOperand(colType, element);
      }
    } else if (expr instanceof LiteralExpr || expr instanceof ParameterExpr || expr instanceof FunctionItem) {
      DataType type = null;  // Element type
      try {
        // Unresolvable constants or parameters, or ones whose type lookup throws, skip the check.
        if (expr.isResolvable()) {
          type = expr.getDataType();
        }
      } catch (Exception e) {
        return;  // No type
      }

      if (type == null || type.sqlType == java.sql.Types.NULL) {
        return;  // We don't know the type
      }
      int foundColType = type.sqlType;  // Found
      // Check types
      boolean colComparable = isComparableType(colType);  // Convertible types
      boolean colDate = isDateType(colType);  // Specific datetime data type
      boolean expComparable = isComparableType(foundColType);
      boolean expDate = isDateType(foundColType);
      // Numeric or string against datetime fails in either direction. Datetime against datetime,
      // and all other pairs, pass.
      if ((colComparable && expDate) || (expComparable && colDate)) {
        // Comparing convertible type with datetime
        throw ErrorFactory
          .create(new ErrorRecord("Cannot compare data type of " + NameUtil.typeName(foundColType) + " to " + NameUtil.typeName(colType)));
      }
    }
  }

  /**
   * Determines whether a type is a datetime type (type codes 91, 92 and 93).
   */
  private static boolean isDateType(int type) {
    return type == 91 || type == 93 || type == 92;
  }

  /**
   * Determines whether a type is a numeric or string type that cannot be compared to datetime types.
   */
  private static boolean isComparableType(int type) {
    return NameUtil.isNumericType(type) || NameUtil.isStringType(type);
  }
}
