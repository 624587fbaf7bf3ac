/*
 * Three literal int constants; as compile-time constants, readers inline their values.
 */
package app.res;

public final class ResIdsGroupC {
  public static final int idA =  2131952231;
  public static final int idB =  2131952370;
  public static final int idC =  2131952371;
}
