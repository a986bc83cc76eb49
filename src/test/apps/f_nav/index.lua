function onNavBack()
  log[#log + 1] = "back index"
  helper:popApp({})
  return true
end
function onSwipeLeft() log[#log + 1] = "swipe left" end
function onSwipeRight() log[#log + 1] = "swipe right" end
function onSwipeUp() log[#log + 1] = "swipe up" end
function onSwipeDown() log[#log + 1] = "swipe down" end
