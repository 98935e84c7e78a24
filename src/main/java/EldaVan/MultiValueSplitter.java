/*
 * Row filter that, for the configured columns, splits each value at a separator and forwards one
 * row per combination of parts. Every forwarded row is encoded through ValueEncoder. Column names
 * are resolved to positions once, in initialize. processRow then recurses column by column,
 * changing the row in place for the first part and copying it for the other parts. A forwarded
 * split row that equals the last one emitted is skipped, and that last row is kept across input
 * rows.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Splits the configured columns of each row at a separator and emits one row
 * per combination of the split values, skipping consecutive duplicates.
 */
public class MultiValueSplitter
  extends RowFilter
{
  private final ArrayList<SplitSpec> splitSpecs = new ArrayList();
  private final TypeMap sourceTable;
  private final SqlVisitor sourceTableResolver;
  /**
   * Stays null unless both a source table and a resolver are given; encodeRow is then called with
   * null.
   */
  private Hashtable indexMap;
  private int[] columnIndexes;
  private boolean initialized = false;
  /**
   * A copy of the last forwarded split row. Rows passed through unsplit do not update it.
   */
  private Vector lastRow = null;
  
  public MultiValueSplitter(RowTarget trg, TypeMap sourceTable, SqlVisitor sourceTableResolver)
  {
    super(trg);
    this.sourceTable = sourceTable;
    this.sourceTableResolver = sourceTableResolver;
  }
  
  public MultiValueSplitter(RowTarget trg, TypeMap sourceTable, SqlVisitor sourceTableResolver, String[] groupColumns, String splitter)
  {
    super(trg);
    this.sourceTable = sourceTable;
    this.sourceTableResolver = sourceTableResolver;
    if (groupColumns != null) {
      for (String groupColumn : groupColumns) {
        if (!StringUtils.isBlank(groupColumn)) {
          // Blank entries are skipped and every spec uses the same splitter, so spec order, and
          // with it recursion level order, follows the given column order.
          splitSpecs.add(new SplitSpec(StringSupport.normalizeName(groupColumn), splitter));
        }
      }
    }
  }
  
  @Override
  public void initialize()
  {
    super.initialize();
    // A call made while column positions are still null leaves initialized false, so a later call
    // tries again.
    if ((initialized) || (columnPositions == null)) {
      return;
    }
    initialized = true;
    if (sourceTable != null) {
      ValueEncoder.applyTypes(columnPositions, sourceTable, "other:internalname", true);
    }
    if ((sourceTable != null) && 
      (sourceTableResolver != null)) {
      try
      {
        indexMap = new Hashtable();
        ValueEncoder.buildIndexMap(columnPositions, sourceTable, sourceTableResolver, indexMap);
      }
      catch (ConfigException ex)
      {
        // The failure is stored rather than thrown, and column resolution below still runs with
        // whatever indexMap holds.
        error = ex;
      }
    }
    resolveColumnIndexes();
  }
  
  @Override
  public void processRow(RowTarget data)
    throws ConfigException
  {
    Vector row = target.getRecord().getValues();
    // Without specs or resolved positions, each row is encoded and forwarded exactly once, with no
    // duplicate check.
    if ((splitSpecs.isEmpty()) || (columnIndexes == null))
    {
      ValueEncoder.encodeRow(columnPositions, row, indexMap);
      target.getRecord().setValues(row);
      target.forward();
      return;
    }
    // A null or empty row is forwarded without being encoded or split.
    if ((row == null) || (row.isEmpty())) {
      target.forward();
    } else {
      splitColumns(row, columnIndexes, 0);
    }
  }
  
  private void resolveColumnIndexes()
  {
    if ((splitSpecs.isEmpty()) || (columnPositions == null) || (columnPositions.isEmpty())) {
      return;
    }
    columnIndexes = new int[splitSpecs.size()];
    for (int i = 0; i < splitSpecs.size(); i++)
    {
      String name = splitSpecs.get(i).name;
      int idx = columnPositions.get(name).intValue();
      columnIndexes[i] = idx;
    }
  }
  
  private void splitColumns(Vector row, int[] columnIndexes, int level)
    throws ConfigException
  {
    // There is one recursion level per spec; once past the last one, the current combination is
    // complete and is emitted.
    if (level >= columnIndexes.length)
    {
      emitRow(row);
      return;
    }
    int i = columnIndexes[level];
    SplitSpec spec = splitSpecs.get(level);
    // A position outside this row skips the column but keeps splitting the remaining ones.
    if ((i < 0) || (i >= row.size()))
    {
      splitColumns(row, columnIndexes, level + 1);
      return;
    }
    Object obj = row.get(i);
    String value1 = obj != null ? obj.toString() : "";
    // A blank value ends this branch without emitting, so the combination is dropped for all
    // deeper levels.
    if (StringUtils.isBlank(value1)) {
      return;
    }
    if (value1.indexOf(spec.separator) < 0)
    {
      row.set(i, value1);
      splitColumns(row, columnIndexes, level + 1);
      return;
    }
    // With separator "," on column 0 and ";" on column 1, the row ["a,b", "x;y"] emits [a,x],
    // [a,y], [b,x] and [b,y], in that order.
    String[] parts = StringUtils.split(value1, spec.separator);
    // The first part is written into the original row, which is modified in place. The other parts
    // each get a copy of the row as it was before the deeper levels changed it.
    Vector unsplit = new Vector(row);
    row.set(i, parts[0]);
    splitColumns(row, columnIndexes, level + 1);
    for (int ix = 1; ix < parts.length; ix++)
    {
      Vector newRow = new Vector(unsplit);
      newRow.set(i, parts[ix]);
      splitColumns(newRow, columnIndexes, level + 1);
    }
  }
  
  private void emitRow(Vector row)
    throws ConfigException
  {
    ValueEncoder.encodeRow(columnPositions, row, indexMap);
    // Only the immediately preceding emission is compared, so the sequence A, B, A forwards all
    // three rows.
    if (sameRow(lastRow, row)) {
      return;
    }
    target.getRecord().setValues(row);
    target.forward();
    // Copied because the caller keeps changing row in place for sibling parts.
    lastRow = new Vector(row);
  }
  
  private static boolean sameRow(Vector a, Vector b)
  {
    // A null last row makes the first emitted row always pass.
    if ((a == null) || (b == null) || (a.size() != b.size())) {
      return false;
    }
    for (int i = 0; i < a.size(); i++)
    {
      Object av = a.get(i);
      Object bv = b.get(i);
      // Elements are compared by their toString text, so an Integer 1 and the string "1" count as
      // equal, and null matches only null.
      String as = av != null ? av.toString() : null;
      String bs = bv != null ? bv.toString() : null;
      if (as == null)
      {
        if (bs != null) {
          return false;
        }
      }
      else if ((bs == null) || (!StringUtil.equalsNullSafe(as, bs))) {
        return false;
      }
    }
    return true;
  }
  
  static class SplitSpec
  {
    String name;
    String separator;
    
    public SplitSpec(String name, String separator)
    {
      this.name = name;
      this.separator = separator;
    }
  }
}
