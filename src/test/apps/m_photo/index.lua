function crop(path)
  helper:pushActivity({name = "circleimage", originalImagePath = path,
    success = function(image) cropped = image end,
    failed = function(message) failed = message end})
end
