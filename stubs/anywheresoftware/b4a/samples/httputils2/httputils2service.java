// Stand-in for the B4A HTTP library's service module, written from its callers in this project: they only
// declare fields of this type; httpjob does its own networking.
package anywheresoftware.b4a.samples.httputils2;

public class httputils2service {
}
