omniture = registryGetService("omniture")

function track()
  omniture:setAppState("Home")
  omniture:setEvar(1, "lipstick")
  omniture:setChannel("shop")
  omniture:track({page = "home"}, nil)
  omniture:trackAction("buy", nil)
end

function count()
  queued = omniture:getTrackingQueueSize()
end
