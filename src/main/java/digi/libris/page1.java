/*
 * Has no process state, so _process_globals only returns an empty string.
 */
package digi.libris;

// Module of layout page1; no present module uses it beyond the type of its handle fields.
public class page1 {
public static String _process_globals() throws Exception{
return "";
}
}
