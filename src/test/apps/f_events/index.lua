-- every event this page gets, in order: "<key> <detail>"
got = {}
local dispatcher = sandbox.globalSandbox.eventDispatcher
local function on(key, detail)
  dispatcher:bind(key, function(e)
    got[#got + 1] = detail and (key .. " " .. tostring(detail(e))) or key
  end)
end
on("Shake")
on("Shake", function(e) return "again" end)
on("WillRotateDirection", function(e) return e.direction end)
on("OnBackground")
on("OnForeground")
on("EventKeyKeyBoardRectChanged", function(e) local x, y, w, h = e:getRect() return h > 0 end)
on("PushNotification", function(e) return e.body end)
on("mine", function(e) e:stopPropagation() return e.object.n end)
on("mine", function(e) return "again" end)
