/*
 * Names the rules the rewrite pass can apply, one enum constant each.
 */
package EldaVan;

/**
 * The rules of the rewrite pass.
 */
public enum RewriteRuleType
{
	DeduplicateInListValues, TransformIntervalToDateAdd, Criteria, CriteriaWithNot, MinimizeIsnullKeyColumn, OffsetNormalizer
}
