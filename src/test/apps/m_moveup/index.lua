function onCreated(context)
  moveup = root:addChild({qName = "moveup", id = "moveup", width = 320, height = 400, headerHeight = 100, headerKeep = 20,
    header = {qName = "label", text = "Profile", width = 320, height = 80},
    willchange = function(w, page) will = page end,
    onchange = function(w, page) changed = page end,
    subitems = {{qName = "list", id = "orders"}, {qName = "list", id = "customers"}}})
end
