-- The page is a PageLifecycle to Java; these snake_case names stand for onCreated and onNavBack.
function on_created(context)
  created = true
end

function on_nav_back()
  navBack = true
  return true
end
