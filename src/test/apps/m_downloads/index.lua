-- The download list tells the page of its tasks through these functions.
added, deleted, progress, status = {}, {}, {}, {}
function addTask(id) added[#added + 1] = id end
function deleteTask(id) deleted[#deleted + 1] = id end
function updateProgress(id, value) progress[id] = value end
function updateStatus(id, value) status[id] = value end

function load(url)
  downloads:setTasks({
    {vid = "1", icon = "images/video.png", size = "0.1", duration = "90", title = "Lesson one", url = url, status = 0},
    {vid = "2", icon = "images/video.png", size = "0.1", duration = "60", title = "Lesson two", url = url, status = 2}})
end
