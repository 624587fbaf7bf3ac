package b.b.b.f;

/** Stand-in for Firebase encoders' EncodingException (scrambled name as the datatransport encoders use it). */
public class b_2 extends Exception {
}
