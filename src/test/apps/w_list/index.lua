function onCreated()
  local items = {}
  for _, g in ipairs({"A", "B", "C"}) do
    for i = 1, 3 do items[#items + 1] = {g = g, name = g .. i} end
  end
  lst:setDataProvider({sections = {A = {header = {title = "A"}, order = 1}, B = {header = {title = "B"}, order = 2},
    C = {header = {title = "C"}, order = 3}}, items = items})
  loaded = true
end

-- a list driven by callbacks, built from a script; row is the rows' layout, labels if nil
function callbackList(row)
  _root:addChild({qName = "list", id = "cb", y = 210, width = 320, height = 230, dragDownMinMovement = 30,
    template = {sectionHeader = {qName = "label", data = "title", height = 20}},
    section_count = function() return 2 end,
    row_count = function(w, s) return s + 1 end,
    row_data = function(w, s, r) return {identifier = "row", text = s .. "-" .. r, cell = {label = s .. "-" .. r}} end,
    row_layout = function(w, identifier) return row or {qName = "label", data = "text", height = 30} end,
    row_height = function(w, s, r) return 40 end,
    section_header_data = function(w, s) return {title = "S" .. s} end,
    row_action = function(w, s, r) return {qName = "button", label = "Del", width = 80, height = 40,
      onclick = function() deleted = s .. "-" .. r end} end,
    row_moveable = function(w, s, r) return true end,
    row_onmove = function(w, fs, fr, ts, tr) moved = fs .. "-" .. fr .. ">" .. ts .. "-" .. tr end,
    dragDownLayout = {qName = "label", text = "pull", width = 320, height = 40},
    onDragDownAction = function(w) refreshed = true end})
end
