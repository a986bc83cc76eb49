function onNavBack()
  log[#log + 1] = "back second"
  helper:popPage({})
  return true
end
