/*
 * Asynchronous result of listing tables or procedures: exactly one of the two methods reports the
 * outcome.
 */
package EldaVan;

import java.util.List;

/**
 * Receives the tables (or procedures) a DataModelSource lists, or the message of its failure.
 */
public interface ListCallback
{
	void onSuccess(List<? extends TableRef> items);

	void onError(String message);
}
