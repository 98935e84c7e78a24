/*
 * Records one action for a QueryContext as a mode number plus the fields that mode uses. Each
 * setter writes its own mode, so the last call decides the mode. Fields written by an earlier
 * setter are left in place. Mode 0 means no setter has run yet.
 */
package EldaVan;

class DeferredAction {
  private QueryContext owner;
  private Object       callTarget;
  private int          mode;
  private String       schema;
  private String       table;
  private String       column;
  private int[]        indexes;
  private int          offset;
  private int          length;
  private int          code;
  private String       message;

  DeferredAction(final QueryContext owner) {
    this.owner        = owner;
    // The owner's callTarget is read once here, so a later reassignment on the owner does not
    // reach this object.
    this.callTarget   = owner.callTarget;
  }

  void setIndexed(String schema, String table, String column, int[] indexes) {
    this.mode    = 1;
    this.schema  = schema;
    this.table   = table;
    this.column  = column;
    // The array is kept by reference, not copied, so later changes by the caller show through.
    this.indexes = indexes;
  }

  void setRange(String schema, String table, String column, int offset, int length) {
    this.mode   = 2;
    this.schema = schema;
    this.table  = table;
    this.column = column;
    this.offset = offset;
    this.length = length;
  }

  void setError(int code, String message) {
    this.mode    = 3;
    this.code    = code;
    this.message = message;
  }

  void setTable(final String name) {
    this.mode    = 4;
    this.table   = name;
  }

  void setSimple(final String schema, final String table, final String column) {
    this.mode    = 5;
    this.schema  = schema;
    this.table   = table;
    this.column  = column;
  }

  boolean isUnset() {
    // True only before the first setter call, because every setter writes a nonzero mode.
    return mode == 0;
  }

}
