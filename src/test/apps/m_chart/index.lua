function onCreated(context)
  chart.params = {
    {label = "Jan", bar_max_value = 50, point_max_value = 20, bar_color = "0000ff", point_color = "ff0000"},
    {label = "Feb", bar_max_value = 100, point_max_value = 80, bar_color = "00ff00", point_color = "ff0000"}}
end
