/*
 * Keeps a value that advance increments when the count exceeds the whole periods in ms, carrying
 * leftover milliseconds between calls.
 */
package EldaVan;

/**
 * Tracks quota usage; fractions of a period are carried over as a remainder.
 */
public class TokenBucket extends ValueState {

	private long remainder = -1;
	
	public TokenBucket(final long capacityChance) {
		super(capacityChance);
	}

	protected void reset() {
		remainder = -1;
		setValue(1l);
	}

	protected TokenBucket copy(){
		TokenBucket tb = new TokenBucket((Long)getValue());
		tb.remainder = this.remainder;
		return tb;
	}

	public void advance(long chanceToMerge, int ms, boolean reload) {
		if (reload) {
			refresh();
		}

		// chanceToMerge must be nonzero. With 1000 and 2500, days is 2; remainder becomes 500 only
		// while unset, as after reset.
		long days = ms / chanceToMerge;
		if (remainder < 0) {
			remainder = ms - (days * chanceToMerge);
		}
		
		long chanceToResolve = (Long) getValue();
		long capacity = getCount();
		boolean res = capacity > days;
		// On a tie, each call spends one remainder unit; once it reaches 0, ties increment too.
		if (capacity == days) {
			if (remainder > 0) {
				remainder--;
			} else {
				res = true;
			}
		}
		if (res) {
			setValue(chanceToResolve + 1);
			markChanged();
		}
		endUpdate();
	}
}
