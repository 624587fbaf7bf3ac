/*
 * Three literal int constants, plus lockedTextColor, which is read from the generated R color
 * class.
 */
package app.res;

public final class ResIdsGroupA {
  public static final int idA =  2131099700;
  public static final int idB =  2131099703;
  public static final int idC =  2131099716;
  public static final int lockedTextColor = com.sm3.utba.anycall.R.color.lockedTextColor;
}
