# Layout "Page3" (loaded by edit). Type|name|parent|left|top|width|height|event|tag|text; sizes in dip
# for a 320 x 470 dip screen. The web views lie under listview2 until the code brings them up.
WebView|webview1||0|80|320|350|||
WebView|webview8||0|80|320|350|||
ListView|listview2||0|80|320|350|||
Panel|panel1||0|80|320|64|||
EditText|edt1|panel1|0|0|224|64|EditText1||
Button|btnview|panel1|224|0|48|64|||Open
Button|transbtn3|panel1|272|0|48|32|||\uF074
Button|transbtn4|panel1|272|32|48|32|||Tr
ListView|topslist||0|80|107|350|||
ListView|sublist||107|80|107|350|||
ListView|subsublist||214|80|106|350|||
Panel|tpanel||0|430|320|40|||
Button|topselect|tpanel|0|0|96|40|||Select
Label|tlabel|tpanel|96|0|224|40|||
Panel|panel2||0|0|320|80|||
Button|btnsave|panel2|0|0|80|40|||Save
Button|btnundo|panel2|80|0|80|40|||Undo
Button|btnupdate|panel2|160|0|80|40|||Update
Button|btncancel|panel2|240|0|80|40|||Cancel
Button|btnlinks|panel2|0|40|40|40|btnNext|11|<
Label|lblpage|panel2|40|40|160|40|||
Button|btnTopic|panel2|200|40|80|40|||Topics
Button|btnright|panel2|280|40|40|40|btnNext|1|>
