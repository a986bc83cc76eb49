function onCreated(context)
  sandbox.globalSandbox:put_value("$sn", "S100")
end

function play(video)
  helper:pushActivity({name = "mediaplayer", param = video})
end

-- the player reports the user's rating here
function goScore(vid, score)
  scored = vid .. ":" .. score
end
