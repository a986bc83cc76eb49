function choose(folder)
  local contest = registryGetService("beautycontest")
  contest.callback_selectPicture = function(name, image) chosen = name end
  contest:selectPicture(folder, "face.png", false, "select")
end
