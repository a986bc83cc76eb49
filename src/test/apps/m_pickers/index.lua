function showDate(year, month, day)
  datepicker:setShowparams({date = {year = year, month = month, day = day}, success = function(d) date = d end})
end

function showTime(value)
  timepicker:setShowparams({date = value, success = function(t) time = t end})
end
