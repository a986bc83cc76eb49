function shoot()
  helper:advancedTakePhoto({width = 100, height = 100,
    onsuccess = function(image) shot = image end,
    oncancel = function() canceled = true end})
end
