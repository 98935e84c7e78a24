/*
 * Supplies join relations for named tables. A case-insensitive table map links each child table to
 * its parent's Id column. Tables whose metadata marks them as reports also get a relation carrying
 * only a date-range filter on TimespanFrom and TimespanTo. That filter fills whichever bound the
 * query lacks, using the other bound, the current time or a fixed timestamp, and a default span in
 * seconds.
 */
package EldaVan;

import java.util.ArrayList;

public class ReferenceResolver extends AbstractResolver {
   public ReferenceResolver(ConnectionSettings settings, TableProvider executor) {
      super(settings, executor);
   }

   @Override
   protected boolean accepts(BinaryCondition condition, ColumnRef column) {
      // A column whose name resolves to report metadata is always accepted; otherwise the base
      // class decides.
      return this.isReport(column.getName()) ? true : super.accepts(condition, column);
   }

   @Override
   public ArrayList<Relation> getRelations(String table) throws ConfigException {
      ArrayList relations = new ArrayList();
      // The timespan relation is added first, so a report table that also appears in the map
      // returns both relations.
      if (this.isReport(table)) {
         this.addTimespanFilter(table, relations);
      }

      // A table matching no branch gets no join relation, so a non-report table returns an empty
      // list.
      if (!StringUtils.equalsIgnoreCase(table, "Promptflows") && !StringUtils.equalsIgnoreCase(table, "PromptsUsage")) {
         if (StringUtils.equalsIgnoreCase(table, "GuardianUserRoles")) {
            relations.add(new Relation("UserId", "GuardianUsers", "Id"));
         } else if (StringUtils.equalsIgnoreCase(table, "UserQueues")) {
            relations.add(new Relation("QueueId", "Queues", "Id"));
         } else if (StringUtils.equalsIgnoreCase(table, "DoNotCallEntries")) {
            relations.add(new Relation("DoNotCallListId", "DoNotCallLists", "Id"));
         } else if (StringUtils.equalsIgnoreCase(table, "RecordListRecords")) {
            relations.add(new Relation("RecordListId", "RecordLists", "Id"));
         } else if (StringUtils.equalsIgnoreCase(table, "AttributeUsers")) {
            relations.add(new Relation("AttributeId", "Attributes", "Id"));
         } else if (StringUtils.equalsIgnoreCase(table, "CampaignDoNotCallLists")) {
            relations.add(new Relation("CampaignId", "Campaigns", "Id"));
         } else if (StringUtils.equalsIgnoreCase(table, "CampaignRecordLists")) {
            relations.add(new Relation("CampaignId", "Campaigns", "Id"));
         } else if (StringUtils.equalsIgnoreCase(table, "CampaignUsers")) {
            relations.add(new Relation("CampaignId", "Campaigns", "Id"));
         }
      } else {
         relations.add(new Relation("PromptId", "Prompts", "Id"));
      }

      return relations;
   }

   private boolean isReport(String table) {
      TableMetadata info = null;

      try {
         // A failure to load metadata counts as not a report instead of raising an error.
         info = ValueEncoder.getMetadata(this.connection, table, true);
      } catch (ConfigException e) {
         return false;
      }

      return StringUtils.toBoolean(info.getProperty("other:isreport"), false);
   }

   private void addTimespanFilter(String table, ArrayList<Relation> relations) throws ConfigException {
      boolean hasFrom = this.hasCondition(table, "TimespanFrom", new Operator[0]);
      boolean hasTo = this.hasCondition(table, "TimespanTo", new Operator[0]);
      // Nothing is added when the query sets both bounds. For example, with only TimespanFrom = X
      // given, the relation filters TimespanTo < X + span.
      if (!hasFrom || !hasTo) {
         long span = this.defaultSpanSeconds();
         DateValue to;
         DateValue from;
         if (hasFrom) {
            from = this.parseDate(this.lookupFieldValue(table, "TimespanFrom"));
            to = shiftDate(from, span);
         } else if (hasTo) {
            to = this.parseDate(this.lookupFieldValue(table, "TimespanTo"));
            from = shiftDate(to, -span);
         } else {
            to = this.nowTimestamp();
            from = shiftDate(to, -span);
         }

         Condition filter = null;
         // Only missing bounds become conditions, joined with And when both are absent, so bounds
         // the query already has are not repeated.
         if (!hasFrom) {
            filter = dateFilter("TimespanFrom", Operator.BIGGER_EQUAL, from);
         }

         if (!hasTo) {
            BinaryCondition toFilter = dateFilter("TimespanTo", Operator.SMALLER, to);
            filter = filter == null ? toFilter : new BinaryExpr(filter, LogicalOperator.And, toFilter);
         }

         // This relation has empty column names and exists only to carry the filter.
         Relation relation = new Relation("", "");
         relation.filter = filter;
         relations.add(relation);
      }
   }

   private long defaultSpanSeconds() {
      // 86400 seconds (one day) in fixed-time mode, otherwise 2678400 seconds (31 days).
      return ValueEncoder.useFixedTime(this.connection) ? 86400L : 2678400L;
   }

   private DateValue nowTimestamp() throws ConfigException {
      // Fixed-time mode uses a constant timestamp, so the generated bounds do not depend on the
      // clock.
      return ValueEncoder.useFixedTime(this.connection) ? this.parseDate("2026-06-06T04:50:12.581") : DateValue.now();
   }

   private DateValue parseDate(String text) throws ConfigException {
      return DateValue.parse(text, false, true);
   }

   private static DateValue shiftDate(DateValue date, long seconds) {
      // Shifts a new DateValue and leaves the argument unchanged. The seconds are cast to int,
      // which holds both spans used here.
      DateValue copy = new DateValue(date.getValue(), date.getUnit());
      copy.add(java.util.Calendar.SECOND, (int)seconds);
      return copy;
   }

   private static BinaryCondition dateFilter(String column, Operator operator, DateValue date) {
      // The bound is compared as a formatted string literal, not as a typed date.
      return new BinaryCondition(new ColumnExpr(column), operator, new LiteralExpr(ValueType.STRING, date.format("yyyy-MM-dd'T'HH:mm:ss.fffZ")));
   }

   private String lookupFieldValue(String table, String column) {
      // The table-qualified key is tried before the bare column key; the result is null when
      // neither holds a value.
      String key = StringSupport.normalizeName(StringUtils.orDefault(column, ""));
      NameValuePair value = this.fieldValues.get(this.qualify(table, key));
      if (value == null) {
         value = this.fieldValues.get(key);
      }

      return value == null ? null : value.getValue();
   }
}
