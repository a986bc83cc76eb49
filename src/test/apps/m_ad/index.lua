function onCreated(context)
  ad:reloadData('[{"imageurl": "images/a.png", "vid": "7"}, {"imageurl": "images/a.png", "vid": "8"}]')
end
