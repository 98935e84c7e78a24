/*
 * Stack of StackFrame entries, each with its own count and state. getState and setState act on the
 * top frame, or on a stack-level state when no frame is pushed.
 */
package EldaVan;

import java.util.Vector;

class StateStack
{
  private Vector frames = new Vector<>();
  private StackFrame top = null;
  
  private int state = 0;
  
  public void push(int kind)
  {
    // Kinds other than 0 and 1 are ignored, with no frame added.
    if ((kind == 0) || (kind == 1))
    {
      frames.add(new StackFrame(kind));
      top = ((StackFrame)frames.get(frames.size() - 1));
    }
  }
  
  public void pop()
  {
    if (frames.size() > 0)
    {
      frames.removeElementAt(frames.size() - 1);
      if (frames.size() > 0) {
        top = ((StackFrame)frames.get(frames.size() - 1));
      } else {
        top = null;
      }
      // Popping the last frame sets the stack-level state to 4, which getState returns until clear
      // resets it to 0 or setState changes it.
      if (top == null) {
        state = 4;
      }
    }
  }
  
  public void increment()
  {
    // Needs a frame; with none, top is null and this throws NullPointerException, as topCount
    // does.
    top.count++;
  }
  
  public int topCount()
  {
    return top.count;
  }
  
  public int depth()
  {
    return frames.size();
  }
  
  public boolean hasFrame()
  {
    return top != null;
  }
  
  public void clear()
  {
    frames.clear();
    top = null;
    state = 0;
  }
  
  public int getState()
  {
    if (top == null) {
      return state;
    }
    return top.state;
  }
  
  public void setState(int newState)
  {
    if (top != null) {
      top.state = newState;
    } else {
      state = newState;
    }
  }
}
