/*
 * Collects a report's time span and time zone from the WHERE clause: addCondition accepts only the
 * three supported conditions, refuses all others, and no order terms are taken. buildQuery then
 * checks that a start was given and fills in a missing end with the current time. jobPath and
 * buildRequestBody give the caller the endpoint and the JSON body for a job over any part of the
 * span.
 */
package EldaVan;

import java.util.Date;

/**
 * The report jobs a statement on a report table asks for: the time span of its TimespanFrom (>=)
 * and TimespanTo (<) conditions, read in the time zone of its Timezone condition (UTC without
 * one). A bound not given is one default span from the other (ReferenceResolver).
 */
public class ReportQuery extends BaseQueryBuilder
{
	private static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
	private Date start;
	private Date end;
	/**
	 * Used both for the default end and in every request body.
	 */
	private String timezone = "UTC";

	public ReportQuery(SqlVisitor statement, TypeMap columns)
	{
		super(statement, columns);
	}

	/**
	 * A report takes no other conditions: there is nothing to register.
	 */
	@Override
	public void registerColumn(Operator operator, Binding lhs, Binding rhs)
	{
	}

	@Override
	public boolean addCondition(Operator operator, Binding lhs, Binding rhs, boolean not, Expression condition) throws ConfigException
	{
		String name = lhs.column.getName();
		// Negated conditions and conditions compared with null are refused.
		if (not || rhs.value == null)
		{
			return false;
		}
		if (name.equalsIgnoreCase("Timezone") && operator == Operator.EQUAL)
		{
			timezone = rhs.value;
		}
		else if (name.equalsIgnoreCase("TimespanFrom") && operator == Operator.BIGGER_EQUAL)
		{
			// Only >= is taken for TimespanFrom and only < for TimespanTo; a condition such as
			// TimespanFrom > '...' returns false.
			start = DateValue.parse(rhs.value, false, true).getValue();
		}
		else if (name.equalsIgnoreCase("TimespanTo") && operator == Operator.SMALLER)
		{
			end = DateValue.parse(rhs.value, false, true).getValue();
		}
		else
		{
			return false;
		}
		return true;
	}

	@Override
	public boolean addOrder(OrderTerm term)
	{
		return false;
	}

	@Override
	protected void buildQuery() throws ConfigException
	{
		if (start == null)
		{
			throw SqlException.create(ErrorCategory.SQL, "The report [{0}] needs the start of its time span: add TimespanFrom >= '...' to the WHERE clause.",
				tableInfo.getTableName());
		}
		if (end == null)
		{
			// The current time is read as local time in the zone; an unknown zone id makes
			// ZoneId.of throw.
			end = DateValue.parse(java.time.LocalDateTime.now(java.time.ZoneId.of(timezone)).toString(), false, true).getValue();
		}
	}

	/**
	 * The path jobs of the report are posted to, as /data/reports/calls/jobs.
	 */
	public String jobPath()
	{
		// Takes the first of the SELECT routes for the table.
		return ApiRouteTable.routesFor(tableInfo.getTableName(), CrudAction.SELECT)[0];
	}

	public Date startTime()
	{
		return start;
	}

	public Date endTime()
	{
		return end;
	}

	/**
	 * The body of the job of a part of the time span: the report as JSON, over from to to in the
	 * time zone.
	 */
	public String buildRequestBody(Date from, Date to)
	{
		// Yields {"name":…,"timezone":…,"format":"json","timespan":{"from":…,"to":…}}, with both
		// bounds written in FORMAT.
		StringBuilder body = new StringBuilder("{\"name\":");
		StringUtils.appendJsonValue(tableInfo.getTableName(), true, body);
		body.append(",\"timezone\":");
		StringUtils.appendJsonValue(timezone, true, body);
		body.append(",\"format\":\"json\",\"timespan\":{\"from\":\"").append(new DateValue(from, 0).format(FORMAT))
			.append("\",\"to\":\"").append(new DateValue(to, 0).format(FORMAT)).append("\"}}");
		return body.toString();
	}
}
