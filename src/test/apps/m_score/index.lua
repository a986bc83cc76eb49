function rate(value)
  score:setData(value)
end
