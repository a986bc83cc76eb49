statuses, progress = {}, {}
downloads = registryGetService("genericdownload")

function fetch(id, url, path)
  local info = downloads:add(id, url, path)
  info:addStatusWatcher(function(i, status) statuses[#statuses + 1] = status end)
  info:addProgressWatcher(function(i, value) progress[#progress + 1] = value end)
  info:resume()
  return info
end

function ids()
  local list = {}
  for i, info in ipairs(downloads:list()) do list[i] = info:getInfoId() end
  return list
end

function watch(info)
  local seen = {}
  info:addStatusWatcher(function(i, status) seen[#seen + 1] = status end)
  return seen
end
