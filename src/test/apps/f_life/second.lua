function onCreated(context) events[#events + 1] = "second created " .. tostring(context.greeting) end
function onFronted() events[#events + 1] = "second fronted" end
function onDestroy() events[#events + 1] = "second destroyed" end
