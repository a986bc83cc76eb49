function onCreated(context)
  events[#events + 1] = "index created " .. type(top) .. " " .. type(title)
end
function onFronted() events[#events + 1] = "index fronted" end
function onIdle() events[#events + 1] = "index idle" end
