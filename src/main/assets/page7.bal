# Layout "Page7" (loaded by vi). Type|name|parent|left|top|width|height|event|tag|text; sizes in dip
# for a 320 x 470 dip screen. Glyph texts are icon-font characters whose value the code reads back.
SimpleExoPlayerView|simpleexoplayerview1||0|0|320|414|||
Panel|reader||218|9|102|40|||
Button|btnrleft|reader|0|0|40|40|||<
Button|btnrright|reader|62|0|40|40|||>
Panel|vipanel||0|414|320|56|||
Button|btnCont|vipanel|192|0|64|32|||Play
Button|btnlang|vipanel|256|0|64|32|||\uF09E
Label|titlabel|vipanel|0|32|320|24|||
Button|btnstop||0|414|48|32|||Stop
Button|btnvolume||48|414|48|32|||\uF027
Button|reader1||96|414|48|32|||\uF068
Button|btnoutside||144|414|48|32|||\uF064
