function onCreated(context)
  contact = root:addChild({qName = "contact", id = "contact", width = 10, height = 10,
    success = function(name, number) picked = name .. " " .. number end})
end

function pick()
  contact:show()
end

function save(name, number)
  before = contact:isnew(number)
  saved = contact:create(name, number)
end
