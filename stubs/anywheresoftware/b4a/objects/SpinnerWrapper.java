// Stand-in for the B4A runtime's SpinnerWrapper, written from its callers in this project: a Spinner
// over a list of strings.
package anywheresoftware.b4a.objects;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import java.util.ArrayList;

public class SpinnerWrapper extends ViewWrapper<Spinner> {
	@Override
	protected Spinner createView(Context context) { return new Spinner(context); }

	@SuppressWarnings("unchecked")
	private ArrayAdapter<String> items() {
		Spinner s = getObject();
		if (!(s.getAdapter() instanceof ArrayAdapter))
			s.setAdapter(new ArrayAdapter<>(s.getContext(), android.R.layout.simple_spinner_item, new ArrayList<String>()));
		return (ArrayAdapter<String>) s.getAdapter();
	}

	public void Clear() { items().clear(); }

	public void Add(String item) { items().add(item); }
}
