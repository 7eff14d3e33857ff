// Stand-in for the B4A runtime's B4AActivity interface, written from its callers in this project
// (the generated activities implement it to collect their menu items).
package anywheresoftware.b4a;

public interface B4AActivity {
	void addMenuItem(B4AMenuItem item);
}
