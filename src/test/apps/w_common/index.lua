function onCreated()
  box.ontouchdown = function(w, t) touches = "down " .. t.x .. "," .. t.y end
  box.ontouchmove = function(w, t) touches = touches .. " move " .. t.x .. "," .. t.y end
  box.ontouchup = function(w, t) touches = touches .. " up" end
  loaded = true
end
