local cell = {qName = "label", data = "v", width = 100, height = 30}
function onCreated(context)
  grid.__layout = function(w, identifier) return cell end
  grid.__top_data = function(w, col) return {identifier = "top", v = {text = "C" .. col}} end
  grid.__left_data = function(w, row) return {identifier = "left", v = {text = "R" .. row}} end
  grid.__cell_data = function(w, row, col) return {identifier = "cell", v = {text = row .. "/" .. col}} end
  grid:reload()
end
