function onCreated(context)
  small:setData({progress = 1})
  shown = big.progress
end
