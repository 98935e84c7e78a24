/*
 * Runs a REST request, parses the reply body as JSON and passes the tree to a JsonResponseReader.
 * A blank body becomes JsonNull, and a parse failure becomes a data-source error carrying the
 * parser's message.
 */
package EldaVan;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

/**
 * Sends a request and hands the JSON document of its reply to a response reader.
 */
public class ResponseParser
{
	private final RestRequest request;
	private final JsonResponseReader reader;

	public ResponseParser(RestRequest request, JsonResponseReader reader)
	{
		this.request = request;
		this.reader = reader;
	}

	public void parse() throws ConfigException
	{
		String body = request.execute();
		JsonElement document;
		try
		{
			document = StringUtils.isBlank(body) ? com.google.gson.JsonNull.INSTANCE : JsonParser.parseString(body);
		}
		catch (RuntimeException e)
		{
			throw ErrorFactory.wrap(e, new ErrorRecord(ErrorCategory.DATA_SOURCE, "The reply is not JSON: " + StringUtils.exceptionMessage(e)));
		}
		reader.read(document);
	}
}
