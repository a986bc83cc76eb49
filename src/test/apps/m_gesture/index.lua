function onCreated(context)
  pad = root:addChild({qName = "gestureView", id = "pad", width = 300, height = 300,
    onTouch = function(w) touches = (touches or 0) + 1 end,
    onDoubleTouch = function(w) doubled = true end,
    onSwipe = function(direction, w) swiped = direction end})
end
