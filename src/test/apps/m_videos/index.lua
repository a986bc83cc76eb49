function onCreated(context)
  videos:reloadData({{id = "5", title = "Make-up basics", length = "125", score = "4", imageurl = "images/video.png"}})
end
