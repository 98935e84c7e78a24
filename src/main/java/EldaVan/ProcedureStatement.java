/*
 * Runs an EXEC against a procedure script of the connection. It binds the parameters, splits the
 * procedure's columns into inputs and outputs, and turns the arguments into a list of names and
 * values. That list then goes to the licence handler, the metadata-cache clearer or the
 * procedure's operation, whose rows are returned. A missing script is reported before any metadata
 * is read.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.List;

/**
 * EXEC or CALL of a stored procedure of the catalog (a .RSB script): the arguments, by name
 * (@CallId = 'x') or in the order of the procedure's inputs, go to the operation of its script (the
 * operationName it sets, else its title). The licence procedures (coreInstallLicense) go to the
 * licence engine, SYS_CLEARMETADATACACHE (coreClearMetadataCache) clears the connection's cached
 * metadata; the others (the provider operation) return the rows of their outputs.
 */
public class ProcedureStatement extends Statement
{
	@Override
	public Result execute() throws Exception
	{
		ExecClause exec = (ExecClause) ParameterBinder.bind(parser, parameters).getStatement();
		String name = exec.getTableName();
		if (connection.getScript(name + ".RSB") == null)
		{
			throw SqlException.create(ErrorCategory.STMT, "The stored procedure [{0}] was not found.", name);
		}
		TableMetadata procedure = connection.getMetadata(name);
		List<ColumnMeta> inputs = new ArrayList<ColumnMeta>();
		List<ColumnMeta> outputs = new ArrayList<ColumnMeta>();
		// A column whose ispseudocolumn property is "true", in any case, is an input; every other
		// column, including one without the property, is an output.
		for (ColumnMeta column : procedure.getTypeMap().getColumns())
		{
			("true".equalsIgnoreCase(column.getProperty("ispseudocolumn")) ? inputs : outputs).add(column);
		}
		PropertyList values = new PropertyList();
		SyntaxItemList<Expression> arguments = exec.getArguments();
		for (int i = 0; i < arguments.size(); i++)
		{
			Expression argument = arguments.get(i);
			// An argument counts as named only when it parses as a column with a default value, as
			// in @CallId = 'x'; everything else is positional.
			boolean named = argument instanceof ColumnExpr && ((ColumnExpr) argument).getDefaultValue() != null;
			// Positional arguments use their own index in the argument list, so named ones before
			// them still take slots: in EXEC P @A = 1, 2 the 2 goes to inputs.get(1).
			if (!named && i >= inputs.size())
			{
				throw SqlException.create(ErrorCategory.STMT, "The stored procedure [{0}] takes {1} parameters.", name, inputs.size());
			}
			// A leading @ is stripped from a named argument, so @CallId is stored as CallId.
			values.add(new PropertyEntry(named ? ((ColumnExpr) argument).getName().replaceFirst("^@", "") : inputs.get(i).getName(),
				valueOf(named ? ((ColumnExpr) argument).getDefaultValue() : argument)));
		}
		// Both early returns come before the required-input check below, so these procedures run
		// without it.
		if (LicenseUtil.installLicense(name, values, false))
		{
			return new ListResult(0);
		}
		if ("SYS_CLEARMETADATACACHE".equalsIgnoreCase(name))
		{
			// Its script pushes coreClearMetadataCache.
			connection.clearMetadata(ProviderOperationCaller.input(values, "CacheType"), ProviderOperationCaller.input(values, "Name"));
			return new ListResult(0);
		}
		for (ColumnMeta input : inputs)
		{
			// An input with nullability 0 that got no value, by name or by position, stops the
			// call here.
			if (input.getNullability() == 0 && ValueEncoder.lookup(values, input.getName()) == null)
			{
				throw SqlException.create(ErrorCategory.STMT, "The parameter [{0}] of the stored procedure [{1}] is required.", input.getName(), name);
			}
		}
		// Only outputs become result columns; when the call returns no rows, the output parameters
		// are an all-null row of the same width.
		ColumnMeta[] columns = outputs.toArray(new ColumnMeta[0]);
		List<Object[]> rows = new ProviderOperationCaller(connection).call(connection,
			StringUtils.orDefault(procedure.getProperty("operationName"), procedure.getTableName()), values, columns);
		// The output parameters are the outputs of the first row.
		return new ListResult(columns, rows, -2, rows.isEmpty() ? new Object[columns.length] : rows.get(0));
	}

	private static Object valueOf(Expression argument)
	{
		// A literal passes its value as is; any other expression is passed as its SQL text from
		// SqlWriter.
		return argument instanceof LiteralExpr ? ((LiteralExpr) argument).getValue() : SqlWriter.instance().format(argument);
	}
}
