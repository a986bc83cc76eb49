function onCreated()
  sv.dragDownMinMovement = 30
  sv.dragDownLayout = {qName = "label", text = "pull", width = 200, height = 40}
  sv.onchange = function(w, x, y) scrolledY = y end
  sv.onDragDownStateChanged = function(w, armed) armedStates = (armedStates or "") .. tostring(armed) .. " " end
  sv.onDragDownAction = function(w) refreshed = true end
  vid:setStyle({onpreparedtoplay = function(w) prepared = (w == vid) end,
    onplaybackfinish = function(p, why) finished = why end})
  loaded = true
end
function fromWeb(arg) webArg = arg end
