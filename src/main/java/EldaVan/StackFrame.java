/*
 * Holds one level's fixed kind, plus a counter and a state that both start at zero.
 */
package EldaVan;

/**
 * One level of a StateStack: its kind, a counter and a state.
 */
class StackFrame
{
	final int kind;
	int count;
	int state;

	StackFrame(int kind)
	{
		this.kind = kind;
	}
}
