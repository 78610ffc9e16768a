/*
 * Collects condition bits over calls to addCondition and runs a stored callback once the collected
 * bits equal the caller's goal. It then clears both the bits and the callback for the next round.
 * Each call ORs in its trigger bit, and the latest non-null callback replaces any earlier one. All
 * state belongs to the instance.
 */
package common;

/**
 * 前置条件触发器，所有条件位满足后触发回调
 */
public class BitmaskTrigger {
    public interface Callback
    {
        public void onComplete();
    }
    
    public static long conditionBit1 = 0x1;
    public static long conditionBit2 = 0x2;
    public static long conditionBit3 = 0x4;
    public static long conditionBit4 = 0x8;
    public static long conditionBit5 = 0x10;
    public static long conditionBit6 = 0x20;
    public static long conditionBit7 = 0x40;
    public static long conditionBit8 = 0x80;
    public static long conditionBit9 = 0x100;
    public static long conditionBit10 = 0x200;
    public static long conditionBit11 = 0x400;
    public static long conditionBit12 = 0x800;
    public static long conditionBit13 = 0x1000;
    public static long conditionBit14 = 0x2000;
    public static long conditionBit15 = 0x4000;
    public static long conditionBit16 = 0x8000;
    
    private int satisfiedBits = 0;
    private Callback pendingCallback = null;
    
    /**
     * 当传入的目标条件都满足时，Trigger将自动触发传入的CallBack
     */
    public void addCondition(Callback callback, long conditionTrigger, long goal)
    {
        satisfiedBits |= conditionTrigger;
        
        if (callback != null)
        {
            pendingCallback = callback;
        }
        
        // This is an exact match, not a subset test: goal 0x3 fires after 0x1 then 0x2, but once a
        // bit outside the goal is added the mask cannot equal the goal again.
        if (satisfiedBits == goal)
        {
            //触发所有条件满足后的操作
            if (pendingCallback != null)
            {
                pendingCallback.onComplete();
            }
            
            //reset
            satisfiedBits = 0;
            pendingCallback = null;
        }
    }
}
