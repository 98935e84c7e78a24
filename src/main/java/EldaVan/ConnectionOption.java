/*
 * Names the options that settings are asked for by value, through getBoolean and isEnabled of
 * ConnectionSettings.
 */
package EldaVan;

/**
 * The connection options the engine asks its settings for.
 */
public enum ConnectionOption
{
	Dialect,
	DisplayJdbcDbUrlPattern,
	ExpandAsteriskColumn,
	IdentifierCloseQuote,
	IdentifierOpenQuote,
	JdbcDbUrlPattern,
	PreserveAsteriskProjection,
	SourceResolvesAliases,
	SourceResolvesBatchSize,
	SupportIntervalExpressions,
	UseRSBTime
}
