/*
 * Three literal int constants, inlined wherever other code reads them.
 */
package app.res;

public final class ResIdsGroupB {
  public static final int idA =  2131558441;
  public static final int idB =  2131558537;
  public static final int idC =  2131558656;
}
