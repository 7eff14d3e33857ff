# Layout "main" (loaded by main). Type|name|parent|left|top|width|height|event|tag|text; sizes in dip
# for a 320 x 470 dip screen (LS_main scales them and centres pnltoolbox).
Panel|pnltoolbox||0|0|320|40|||
Label|lblheader|pnltoolbox|8|0|312|40|||digi.libris
ListView|listtitles||0|40|320|240|||
ListView|listinfo||0|280|224|140|||
Label|lblresult||0|420|320|48|||
