/**
 * Gauge that moves its value one step per call. While RaceController.tickDue is false, every advance
 * or decay method leaves all fields untouched and returns elapsed as it is.
 */
public final class Gauge
{

  private int startValue;

  /**
   * Running sum that backward and forward return: backward adds each new value to it and forward
   * subtracts each one. Only reset and setStartValue set it back to startValue.
   */
  private int total;

  /**
   * Size of the next change. The tick methods choose it from the value before each move, and
   * backward and forward reuse whatever was chosen last, or 1 after reset.
   */
  private int step = 1;
  public int value = 0;

  /**
   * Phase of forward: 0 climbs, 1 returns toward zero, 2 holds at zero. It changes through
   * setState(0, ...) and through forward's own move from 1 to 2.
   */
  private byte mode = 0;
  private byte state = 0;
  public long elapsed = 0;
  /**
   * Cap used only by increase; backward and forward take their own maxValue parameter, which hides
   * this field. With the default 0, increase clamps value to 0.
   */
  public int maxValue = 0;

  /**
   * Set by backward and forward; no method here sets it back to false.
   */
  public boolean finished = false;

  public Gauge(int startValue)
  {
    this.startValue = startValue;
    this.reset();
  }

  /**
   * Restores total and step only. Value, elapsed, mode, state and finished keep their current
   * values.
   */
  public final void reset()
  {
    this.total = this.startValue;
    this.step = 1;
  }

  public final void setStartValue(int startValue)
  {
    this.total = startValue;
    this.startValue = this.total;
  }

  /**
   * Unlike the other tick methods, this one leaves value and step unchanged, so only elapsed
   * moves.
   */
  public final long advance()
  {
    if(!RaceController.tickDue)
      return this.elapsed;
    
    int localValue = this.value;
    long localElapsed = this.elapsed;
    localElapsed += (long) localValue;
    // Each active call adds the value read before stepping, plus pendingTicks * iconSpacing * 5. For
    // example, with value 180, pendingTicks 3 and iconSpacing 12, elapsed grows by 180 + 180 = 360.
    localElapsed += (long)(RaceController.pendingTicks * GameCanvas.iconSpacing * 5);
    this.elapsed = localElapsed;
    return localElapsed;
  }

  public final long decayTo(int floor)
  {
    if(!RaceController.tickDue)
      return this.elapsed;
    else
    {
      int localValue = this.value;
      this.elapsed += (long)localValue;
      // Higher values fall more slowly: 260 drops by 1, 210 by 2 and 120 by 5.
      if(localValue >= 250)
        this.step = 1;
      else if(localValue >= 200)
        this.step = 2;
      else
        this.step = 5;

      localValue = this.value - this.step;
      this.value = localValue;
      // The floor catches overshoot: with value 120 and floor 118, 115 becomes 118.
      if(localValue <= floor)
        this.value = localValue = floor;
      // With floor 0, a gauge already at 0 adds nothing in either step, so elapsed stops growing.
      if(localValue > 0)
        this.elapsed += (long)(RaceController.pendingTicks * GameCanvas.iconSpacing * 5);
      return this.elapsed;
    }
  }

  public final long decayTiered()
  {
    if(!RaceController.tickDue)
      return this.elapsed;
    
    int localValue = this.value;
    this.elapsed += (long)localValue;
    // Bands here are wide: 300 becomes 270, 150 becomes 130 and 50 becomes 46.
    if(localValue > 200)
      this.step = 30;
    else if(localValue > 100)
      this.step = 20;
    else
      this.step = 4;
    
    localValue = this.value - this.step;
    this.value = localValue;
    if(localValue <= 0)
      this.value = localValue = 0;
    if(localValue > 0)
      this.elapsed += (long)(RaceController.pendingTicks * GameCanvas.iconSpacing * 5);
    return this.elapsed;
  }

  public final long increaseTo(int limit)
  {
    if(!RaceController.tickDue)
      return this.elapsed;
    else
    {
      int localValue = this.value;
      this.elapsed += (long)localValue;
      // Steps are 2, 4 and 5, unlike increase's 1, 2 and 5; for example, 248 with limit 250 steps
      // by 4 to 252 and is clamped to 250.
      if(localValue >= 250)
        this.step = 2;
      else if(localValue >= 200)
        this.step = 4;
      else
        this.step = 5;

      localValue = this.value + this.step;
      this.value = localValue;
      if(localValue > limit)
        this.value = localValue = limit;
      this.elapsed += (long)(RaceController.pendingTicks * GameCanvas.iconSpacing * 5);
      return this.elapsed;
    }
  }

  public final long moveToward(int target)
  {
    if(!RaceController.tickDue)
      return this.elapsed;
    else
    {
      int localValue = this.value;
      this.elapsed += (long)localValue;
      if(localValue >= 250)
        this.step = 2;
      else if(localValue >= 200)
        this.step = 4;
      else
        this.step = 5;

      // The step comes from the value before moving, and overshoot is clamped: 203 toward 201
      // takes step 4, reaches 199 and is set to 201. A value equal to target goes through the else
      // branch and is clamped straight back.
      if(localValue > target)
      {
        localValue -= this.step;
        this.value = localValue;
        if(localValue < target)
          this.value = localValue = target;
      }
      else
      {
        localValue += this.step;
        this.value = localValue;
        if(localValue > target)
          this.value = localValue = target;
      }

      this.elapsed += (long)(RaceController.pendingTicks * GameCanvas.iconSpacing * 5);
      return this.elapsed;
    }
  }

  public final long increase()
  {
    if(!RaceController.tickDue)
      return this.elapsed;
    else
    {
      int localValue = this.value;
      this.elapsed += (long)localValue;
      if(localValue >= 250)
        this.step = 1;
      else if(localValue >= 200)
        this.step = 2;
      else
        this.step = 5;

      localValue = this.value + this.step;
      this.value = localValue;
      // For example, 198 with maxValue 250 becomes 203, while 249 steps by 2 to 251 and is clamped
      // to 250.
      if(localValue > this.maxValue)
        this.value = localValue = this.maxValue;
      this.elapsed += (long)(RaceController.pendingTicks * GameCanvas.iconSpacing * 5);
      return this.elapsed;
    }
  }

  public final long decrease()
  {
    if(!RaceController.tickDue)
      return this.elapsed;
    else
    {
      int localValue = this.value;
      this.elapsed += (long)localValue;
      // Falls speed up at low values: 160 becomes 155 and 150 becomes 140, stopping at 0.
      if(localValue > 150)
        this.step = 5;
      else
        this.step = 10;

      localValue = this.value - this.step;
      this.value = localValue;
      if(localValue <= 0)
        this.value = localValue = 0;
      this.elapsed += (long)(RaceController.pendingTicks * GameCanvas.iconSpacing * 5);
      return this.elapsed;
    }
  }

  /**
   * State 0 climbs by step up to maxValue and sets finished. State 1 moves the value toward zero by
   * step + direction from either side, then switches to state 2 once it reaches or crosses zero.
   * State 2 zeroes the value and sets finished. States 0 and 1 add the new value to total.
   */
  public final int backward(int maxValue, byte direction)
  {
    int localState = this.state;
    int localValue = this.value;
    int localStep = this.step;

    switch(localState)
    {
    case 0:
      // No transition out of state 0 happens here, so after the clamp each further call adds
      // maxValue to total again.
      localValue += localStep;
      if(localValue > maxValue)
      {
        localValue = maxValue;
        this.finished = true;
      }
      this.value = localValue;
      this.total += localValue;
      break;

    case 1:
      if(localValue > 0)
      {
        // direction is added to step: with value 10, step 5 and direction 2, calls give 3 and then
        // -4, both added to total, and only the next call, in state 2, sets value to 0.
        localValue -= (localStep + direction);
        this.value = localValue;
        this.total += localValue;
        if(localValue <= 0)
          this.state = 2;
      }
      else
      {
        localValue += (localStep + direction);
        this.value = localValue;
        this.total += localValue;
        if(localValue >= 0)
          this.state = 2;
      }
      break;

    case 2:
      // State 2 leaves total as it is, so the returned sum stays fixed from then on.
      this.value = 0;
      this.finished = true;
      break;
    }
    return this.total;
  }

  /**
   * Mirrors backward, but is driven by mode and subtracts each new value from total.
   */
  public final int forward(int maxValue, byte direction)
  {
    // mode is separate from state, so forward and backward can be in different phases while
    // sharing value, step, total and finished.
    int localMode = this.mode;
    int localValue = this.value;
    int localStep = this.step;

    switch(localMode)
    {
    case 0:
      localValue += localStep;
      if(localValue > maxValue)
      {
        localValue = maxValue;
        this.finished = true;
      }
      this.value = localValue;
      // For example, total 100, value 0 and step 5 give value 5 and total 95.
      this.total -= localValue;
      break;

    case 1:
      if(localValue > 0)
      {
        localValue -= (localStep + direction);
        this.value = localValue;
        this.total -= localValue;
        if(localValue <= 0)
          this.mode = 2;
      }
      else
      {
        localValue += (localStep + direction);
        this.value = localValue;
        this.total -= localValue;
        if(localValue >= 0)
          this.mode = 2;
      }
      break;

    case 2:
      this.value = 0;
      this.finished = true;
      break;
    }
    return this.total;
  }

  /**
   * which 0 sets mode, used by forward. which 1 sets state, used by backward. Other values are
   * ignored.
   */
  public final void setState(byte which, byte newMode)
  {
    // The phase byte is not range checked; a value other than 0, 1 or 2 matches no case in forward
    // or backward, which then change nothing and return total.
    switch(which)
    {
    case 0:
      if(this.mode != newMode)
        this.mode = newMode;
      return;

    case 1:
      if(this.state != newMode)
        this.state = newMode;
      return;

    default:
      return;
    }
  }
}
